/*
 * Carries one board's stored state: a packed board, turn and channel ids, a route as strings,
 * options for sides o and p, a status and another id. The database maps it through the bean
 * getters and setters. clone lets a caller change a copy without touching the original.
 */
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
    private String turnId;
    private String channelId;
    private List<String> route;
    private GameOptions partyO;
    private GameOptions partyP;
    private int status;
    private String airId;

    /**
     * Bean mapping such as Firebase's needs a public no-argument constructor to create the record
     * before it calls the setters.
     */
    public BoardRecord() {
    }

    public List<Integer> getB() {
        return packedBoard;
    }

    public String getC() {
        return turnId;
    }

    public String getD() {
        return channelId;
    }

    public List<String> getL() {
        return route;
    }

    public GameOptions getO() {
        return partyO;
    }

    public GameOptions getP() {
        return partyP;
    }

    public int getS() {
        return status;
    }

    public String getW() {
        return airId;
    }

    public void setB(List<Integer> packedBoard) {
        this.packedBoard = packedBoard;
    }

    public void setC(String turnId) {
        this.turnId = turnId;
    }

    public void setD(String channelId) {
        this.channelId = channelId;
    }

    public void setL(List<String> route) {
        this.route = route;
    }

    public void setO(GameOptions partyO) {
        this.partyO = partyO;
    }

    public void setP(GameOptions partyP) {
        this.partyP = partyP;
    }

    public void setS(int status) {
        this.status = status;
    }

    public void setW(String airId) {
        this.airId = airId;
    }

    /**
     * Copies the lists and both sides, so edits to the copy leave this record alone.
     */
    @Override
    public BoardRecord clone() {
        BoardRecord cln = new BoardRecord();
        // The new lists hold the same Integer and String elements. Those are immutable, so the
        // copies stay independent.
        cln.packedBoard = packedBoard == null ? null : new ArrayList<>(packedBoard);
        cln.turnId = turnId;
        cln.channelId = channelId;
        cln.route = route == null ? null : new ArrayList<>(route);
        // How deep each side is copied depends on GameOptions.clone.
        cln.partyO = partyO == null ? null : partyO.clone();
        cln.partyP = partyP == null ? null : partyP.clone();
        cln.status = status;
        cln.airId = airId;
        return cln;
    }
}
