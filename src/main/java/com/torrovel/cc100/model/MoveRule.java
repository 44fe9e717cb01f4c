/*
 * Constants with no fields of their own. A piece's allowed moves are some combination of these.
 */
package com.torrovel.cc100.model;

/**
 * The directions a piece may take, one step on the board each: up is row - 1, down row + 1, left
 * col - 1 and right col + 1. canMoveMultipleSteps lets a king go any distance.
 */
public enum MoveRule {
    canMoveUp,
    canMoveDown,
    canMoveLeft,
    canMoveRight,
    canMoveMultipleSteps
}
