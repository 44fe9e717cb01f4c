/*
 * Holds a piece's centre coordinates as two floats, both 0 in a new Piece; the copy constructor
 * reads them through the other Piece's getters.
 */
package com.torrovel.cc100.model;

public class Piece {
    private float centerx;
    private float centery;

    public Piece() {
    }

    public Piece(Piece p) {
        this.centerx = p.getCenterx();
        this.centery = p.getCentery();
    }

    public float getCenterx() {
        return centerx;
    }

    public float getCentery() {
        return centery;
    }

    public void setCenterx(float centerx) {
        this.centerx = centerx;
    }

    public void setCentery(float centery) {
        this.centery = centery;
    }

}
