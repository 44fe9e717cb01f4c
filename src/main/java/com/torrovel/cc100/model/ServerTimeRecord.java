/*
 * Holds the two notify stamps read from the database, exposed under getter names that differ from
 * their keys.
 */
package com.torrovel.cc100.model;

/**
 * The notify stamps under p/<device>: c the server time of the latest notify, l the time of the
 * latest topic subscription (0 before the first).
 */
public class ServerTimeRecord {
    private Long c;
    private Long l;

    public Long getServertime() {
        return c;
    }

    public Long getPushtime() {
        // An absent l gives 0, so any recorded subscription time compares as later than a device
        // that never subscribed.
        return l == null ? 0L : l;
    }

    public void setC(Long c) {
        this.c = c;
    }

    public void setL(Long l) {
        this.l = l;
    }
}
