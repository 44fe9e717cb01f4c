package com.torrovel.cc100.model;

import java.util.List;

/**
 * Bean with a no-arg constructor. The single-letter accessors, not the field names, give the
 * property names b, l, w, x and y. started reads false until set.
 */
public class GameState {
    private List<Integer> packedRows;
    private List<String> playerNames;
    private Profile whitePlayer;
    private Profile blackPlayer;
    private boolean started;

    public GameState() {
    }

    public List<Integer> getB() {
        return packedRows;
    }

    public List<String> getL() {
        return playerNames;
    }

    public Profile getW() {
        return whitePlayer;
    }

    public Profile getX() {
        return blackPlayer;
    }

    public boolean isY() {
        return started;
    }

    public void setB(List<Integer> packedRows) {
        this.packedRows = packedRows;
    }

    public void setL(List<String> playerNames) {
        this.playerNames = playerNames;
    }

    public void setW(Profile whitePlayer) {
        this.whitePlayer = whitePlayer;
    }

    public void setX(Profile blackPlayer) {
        this.blackPlayer = blackPlayer;
    }

    public void setY(boolean started) {
        this.started = started;
    }

}
