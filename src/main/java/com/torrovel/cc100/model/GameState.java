package com.torrovel.cc100.model;

import java.util.List;

/**
 * Bean with a no-arg constructor. The single-letter accessors, not the field names, give the
 * property names b, l, w, x and y. whiteToMove reads false until set.
 */
public class GameState {
    private List<Integer> packedRows;
    private List<String> route;
    private Profile whitePlayer;
    private Profile blackPlayer;
    private boolean whiteToMove;

    public GameState() {
    }

    public List<Integer> getB() {
        return packedRows;
    }

    public List<String> getL() {
        return route;
    }

    public Profile getW() {
        return whitePlayer;
    }

    public Profile getX() {
        return blackPlayer;
    }

    public boolean isY() {
        return whiteToMove;
    }

    public void setB(List<Integer> packedRows) {
        this.packedRows = packedRows;
    }

    public void setL(List<String> route) {
        this.route = route;
    }

    public void setW(Profile whitePlayer) {
        this.whitePlayer = whitePlayer;
    }

    public void setX(Profile blackPlayer) {
        this.blackPlayer = blackPlayer;
    }

    public void setY(boolean whiteToMove) {
        this.whiteToMove = whiteToMove;
    }

}
