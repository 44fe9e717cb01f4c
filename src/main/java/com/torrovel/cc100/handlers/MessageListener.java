/*
 * Has a single method, so an anonymous class or a lambda can supply it.
 */
package com.torrovel.cc100.handlers;

/**
 * Receives the texts the move engine shows to the player.
 */
public interface MessageListener {
    public void onMessage(String message);
}
