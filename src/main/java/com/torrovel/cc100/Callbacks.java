/*
 * Declares the single-purpose listener interfaces through which ClubFragment's asynchronous
 * account, lobby and session steps report. ClubFragment implements this interface, so its
 * subclasses can name the nested types directly.
 */
package com.torrovel.cc100;

/**
 * Callbacks of the account, lobby and session steps in ClubFragment.
 */
public interface Callbacks {

    interface BoardCreatedCallback {
        void onBoardCreated(String sessionId);
    }

    interface CompleteCallback {
        void onDone();
    }

    /** The session a counterparty's invitation or device record leads to, or none. */
    interface CounterpartyCallback {
        void onNone();
        void onSession(String sessionId);
    }

    interface OnlineCallback {
        void onOnline();
        void onOffline();
    }

    interface RegisterCallback {
        void onRegistered();
    }

    interface SessionCallback {
        void onNoSession();
        void onSessionFound(String sessionId);
    }

    /**
     * prepareSessionSwitch calls exactly one of these per call.
     */
    interface SwitchCallback {
        void onSkipped();
        void onProceed();
    }
}
