/*
 * Mutable move holder. MoveCache.add fills the position, the route and the board before the move,
 * and MoveCache.finishRoutes then replaces that board with the board after the move.
 */
package com.torrovel.cc100.model;

import java.util.List;
import java.util.Set;

/**
 * A move: the piece's cell, the rules it moves by, the route from the start to the landing cell
 * and the board after the move.
 */
public class Candidate {
    private Board inField;
    private Cell position;
    /**
     * The first cell is the start with the moving piece; the last is the landing with the piece as
     * it is after promotion.
     */
    private List<Cell> routeToTarget;
    /**
     * MoveCache.findRoutes reads this as the piece's directions and reach; a null set finds
     * nothing.
     */
    private Set<MoveRule> rules;
    /**
     * The move search never sets this, so it stays 0 unless a caller sets it.
     */
    private int weight;
    private boolean canMove;

    public Board getInField() {
        return inField;
    }

    public void setInField(Board inField) {
        this.inField = inField;
    }

    public Cell getPosition() {
        return position;
    }

    public void setPosition(Cell position) {
        this.position = position;
    }

    public List<Cell> getRouteToTarget() {
        return routeToTarget;
    }

    public void setRouteToTarget(List<Cell> routeToTarget) {
        this.routeToTarget = routeToTarget;
    }

    public Set<MoveRule> getRules() {
        return rules;
    }

    public void setRules(Set<MoveRule> rules) {
        this.rules = rules;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }
}
