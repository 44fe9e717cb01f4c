package com.torrovel.cc100.model;

public class GameOptions {
    private Long timeoutMillis;
    private boolean enabled;
    private Long timeLimit;
    private String title;
    private String label;
    private String note;

    /**
     * Built field by field rather than through super.clone(), since the class does not implement
     * Cloneable. Null label, title, note, timeLimit and timeoutMillis stay null, and each non-null
     * String gets a new instance.
     */
    @Override
    public GameOptions clone() {
        GameOptions cln = new GameOptions();
        cln.enabled = enabled;
        cln.label = label == null ? null : new String(label);
        cln.title = title == null ? null : new String(title);
        cln.timeLimit = timeLimit == null ? null : new Long(timeLimit);
        cln.note = note == null ? null : new String(note);
        cln.timeoutMillis = timeoutMillis == null ? null : new Long(timeoutMillis);

        return cln;
    }

    public Long getA() {
        return timeoutMillis;
    }

    public Long getD() {
        return timeLimit;
    }

    public String getE() {
        return title;
    }

    public String getI() {
        return label;
    }

    public String getM() {
        return note;
    }

    public boolean isC() {
        return enabled;
    }

    public void setA(Long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setC(boolean enabled) {
        this.enabled = enabled;
    }

    public void setD(Long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setE(String title) {
        this.title = title;
    }

    public void setI(String label) {
        this.label = label;
    }

    public void setM(String note) {
        this.note = note;
    }
}
