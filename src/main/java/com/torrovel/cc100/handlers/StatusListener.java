/*
 * The state is a boxed Boolean, so an implementation that unboxes a null value throws.
 */
package com.torrovel.cc100.handlers;

/**
 * Receives the outcome of a move validation: true when the move was rejected.
 */
public interface StatusListener {
    public void onStatus(Boolean state);
}
