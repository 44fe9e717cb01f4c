/*
 * Has a single method, so an anonymous class or a lambda can supply it.
 */
package com.torrovel.cc100.handlers;

/**
 * Receives the text that a sign-in or sign-up attempt ends with; empty on success.
 */
public interface ResultHandler {
    void onResult(String result);
}
